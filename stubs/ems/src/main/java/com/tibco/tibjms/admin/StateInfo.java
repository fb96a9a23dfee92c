/*
 * Stand-in for TIBCO EMS's com.tibco.tibjms.admin.StateInfo, which is not
 * served: the server's state (4 is active), as getState().get().
 */
package com.tibco.tibjms.admin;

public class StateInfo
{
    private final State _state;

    StateInfo(int state)
    {
        _state = new State(state);
    }

    public State getState()
    {
        return _state;
    }

    public static class State
    {
        private final int _value;

        State(int value)
        {
            _value = value;
        }

        public int get()
        {
            return _value;
        }
    }
}
