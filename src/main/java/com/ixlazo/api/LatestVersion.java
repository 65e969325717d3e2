/*
 * A plain serializable record of one configuration version; the fixed serialVersionUID keeps
 * previously serialized instances readable while the fields stay compatible.
 */
package com.ixlazo.api;

import java.io.Serializable;
import java.util.Date;

public class LatestVersion implements Serializable {

    private static final long serialVersionUID = 3992025728741756733L;

	public String hash;
	public String url;
    public String screenDensity;
	public Date modificationTime;
	public long configurationId;
    public int apiVersion;
    public boolean critical;
}
