// Stand-in for the UC game SDK (a sign-in and billing service), not the real one: only the members UCPlatform calls.
package cn.uc.gamesdk.info;

public class PaymentInfo {
	public String mCustomInfo;
	public String mRoleId;
	public float mAmount;

	public void setCustomInfo(String customInfo) { mCustomInfo=customInfo; }
	public void setRoleId(String roleId) { mRoleId=roleId; }
	public void setAmount(float amount) { mAmount=amount; }
}
