/*
 * One downloadable page resource: its version, address, type and MD5 checksum.
 */
package cn.com.chinatelecom.account.lib.base.model;

public class ResourceItem {
    public String version;
    public String resourceUrl;
    public String resourceType;
    public String md5;
}
