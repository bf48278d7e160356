package cn.sylatec.library.ad.model;

/**
 * 命中记录上报结果
 */
public class PostResultBean {

    public boolean success;
}
