package com.tibco.tibems.ufo;

/**
 * Marks the threads that run inside a UFO message listener callback: a call
 * made there while the connection is down fails at once instead of waiting
 * for a recovery that may need the callback to return.
 */
class TibjmsUFOInCallback
{
	private static final ThreadLocal<Boolean> _inCallback = new ThreadLocal<Boolean>();

	static boolean get()
	{
		return Boolean.TRUE.equals(_inCallback.get());
	}

	static void set(boolean inCallback)
	{
		_inCallback.set(Boolean.valueOf(inCallback));
	}
}
