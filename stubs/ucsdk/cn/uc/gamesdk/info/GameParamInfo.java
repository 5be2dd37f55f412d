// Stand-in for the UC game SDK (a sign-in and billing service), not the real one: only the members UCPlatform calls.
package cn.uc.gamesdk.info;

public class GameParamInfo {
	public int mCpId;
	public int mGameId;
	public int mServerId;

	public void setCpId(int cpId) { mCpId=cpId; }
	public void setGameId(int gameId) { mGameId=gameId; }
	public void setServerId(int serverId) { mServerId=serverId; }
}
