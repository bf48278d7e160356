package cn.sylatec.library.hybrid.model;

/**
 * The server's answer to a resource package check.
 */
public class ResPatchBean {
    public int status;
    public ResPatchResultBean result;
}
