package com.velronia.commons.util.net;

/**
 * MX record with priority, domain name, host name and IP address.
 * This class encloses the information into a single object where the properties 
 * can be retrieved individually.
 */
public class MXRecord implements Comparable{
    
    /** The priority from the MX record */
    private int priority; 
    
    /** The domain to which this MX belongs to */
    private String domainName; 
    
    /** Host */
    private String hostName; 
    
    /** IP  */
    private String ip;

    /**
     * Default constructor
     */
    public MXRecord(){
    }
    
    /**
     * Values are stored as given, with no checks. The default constructor instead leaves priority
     * 0 and the strings null.
     */
    public MXRecord(int priority, String domainName, String hostName, String ip){
        this.priority  = priority;
        this.domainName = domainName;
        this.hostName = hostName;
        this.ip = ip;
    }
    
    public String getDomainName() {
        return domainName;
    }
    
    public String getHostName() {
        return hostName;
    }
    
    public String getIp() {
        return ip;
    }
    
    public int getPriority(){
        return priority;
    }
    
    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }
    
    public void setHostName(String hostName) {
        this.hostName = hostName;
    }
    
    public void setIp(String ip) {
        this.ip = ip;
    }
    
    public void setPriority(int priority) {
        this.priority = priority;
    }
    
    /**
     * Returns the IP Address where this MX points
     */
    @Override
    public String toString() {
        // A null IP prints as an empty string, so toString never returns null.
        if (ip == null) {
            return "";
        }
        return ip;
    }
    
    /**
     * Compares two MX records.
     * @return -1: if current record has lower priority
     *         0: if the priorities are same
     *         1: if current record has larger priority
     */
    @Override
    public int compareTo(Object o) {
        // A null or non-MXRecord argument counts as equal instead of throwing. Unlike
        // MXComparator, this returns only -1, 0 or 1.
        if (o instanceof MXRecord) {
            MXRecord mx2 = (MXRecord) o;
            
            // The lower priority number orders first when sorting.
            if (mx2.priority < priority) {
                return 1;
            } else if (mx2.priority > priority) {
                return -1;
            } else {
                return 0;
            }
        }
        return 0;
    }
}
