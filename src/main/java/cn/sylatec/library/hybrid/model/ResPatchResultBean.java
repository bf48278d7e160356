package cn.sylatec.library.hybrid.model;

/**
 * The newest resource package on the server: its version, the zip and signature URLs, and whether it
 * is a complete package or a patch (portion).
 */
public class ResPatchResultBean {
    public int resource_version;
    public String patch_url;
    public String sign_url;
    public String type;
}
