package cn.com.chinatelecom.account.lib.base.model;

import java.util.List;

/**
 * A resource-update reply: status, an interval time and the resources offered.
 */
public class ResourceUpdateResult {
    public int result;
    public String msg;
    public long intervalTime;
    public List<ResourceItem> resources;
}
