package cn.sylatec.library.invite.model;

import java.io.Serializable;

/**
 * The user's invitation: their own code, the page that invites others, how many joined through it,
 * and the code the user entered (empty until then).
 */
public class InviteBean implements Serializable {
    public String inviteCode;
    public String inviteUrl;
    public int invitedCount;
    public String inviterCode;
}
