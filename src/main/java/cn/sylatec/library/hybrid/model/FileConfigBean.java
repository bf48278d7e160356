package cn.sylatec.library.hybrid.model;

/**
 * One entry of a patch's config.json: a file path in the package and its change (add, modify, delete).
 */
public class FileConfigBean {
    public String file;
    public String type;
}
