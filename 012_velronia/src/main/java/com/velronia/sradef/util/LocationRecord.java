/*
 * Holds the country, region and city found for one IP address, each passed through
 * TGlob.toProperCase. getName returns the IP, which is the key the location cache uses.
 */
package com.velronia.sradef.util;

import com.velronia.commons.util.Named;
import com.velronia.commons.util.TGlob;

final class LocationRecord implements Named {
    
    private String ip;
    private String country;
    private String region;
    private String city;
    
    LocationRecord(final IpLocator p_parent, String p_ip, String p_country, String p_region, String p_city){

        this.ip = p_ip;
        this.country = TGlob.toProperCase(p_country);
        this.region = TGlob.toProperCase(p_region);
        this.city = TGlob.toProperCase(p_city);
        
    }

    public final String getName() {
        return this.ip;
    }
    
    public final String getLocationText(){
        // Joins the parts in the order city, region, country, separated by ", ".
        return this.city+", "+this.region+", "+this.country;
    }
}
