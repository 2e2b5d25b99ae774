/*
 * System settings: service and contact strings, invite and picture fields, composeNum and the
 * isOpenFullDown flag. Gson fills every field by its field name, since none of them carry a
 * SerializedName.
 */
package io.almezo.models;

public class SysSet {
    public String serviceUrl;
	public String serverTelephone;
	public String userWithdraw;
	public String invitePicture;
	public String inviteTitle;
	public String inviteName;
	public String service;
	public int composeNum;
    public String qrName;
    public String foreignPicture;
    public String composePicture;
    public String categoryPicture;
    public String newProductPicture;
    public String rechargePrompt;
    public String backgroundPicture;
    public boolean isOpenFullDown;
}
