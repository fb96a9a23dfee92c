package com.tibco.tibems.qin;

/**
 * Used when monitoring membership changes to the group
 * @see TibQinGroupConnection
 */
public interface TibQinGroupMembershipListener extends TibQinGroupListener {
	/**
	 * A member has joined in the group
	 * 
	 * @param member the member name
	 */
	public
	void onMemberUp(String member);

	/**
	 * A member has left the group - may come back though
	 * 
	 * @param member the member name
	 */
	public
	void onMemberDown(String member);

	/**
	 * A member has failed from the group and will not come back on its own
	 * 
	 * @param member the member name
	 */
	public
	void onMemberFailed(String member);

	/**
	 * The group has a new leader
	 * 
	 * @param leader the elected leader
	 */
	public
	void onNewLeader(String leader);
}
