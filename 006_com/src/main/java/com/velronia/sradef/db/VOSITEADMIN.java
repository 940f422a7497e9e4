package com.velronia.sradef.db;

import java.io.Serializable;
import java.sql.Timestamp;

public class VOSITEADMIN implements Serializable, Cloneable
    {

    protected boolean dirty = false;

    protected String SITENAME;

    public void setSITENAME(String s)
        {
        this.SITENAME = s;
        this.dirty = true;
        }

    protected Integer SAID;

    public void setSAID(Integer i)
        {
        this.SAID = i;
        this.dirty = true;
        }

    protected Integer ACCESSLEVEL;

    public void setACCESSLEVEL(Integer i)
        {
        this.ACCESSLEVEL = i;
        this.dirty = true;
        }

    protected String PASSWORD;

    public void setPASSWORD(String s)
        {
        this.PASSWORD = s;
        this.dirty = true;
        }

    protected String LOGIN;

    public void setLOGIN(String s)
        {
        this.LOGIN = s;
        this.dirty = true;
        }

    protected Timestamp CREATEDON;

    public void setCREATEDON(Timestamp d)
        {
        this.CREATEDON = d;
        this.dirty = true;
        }


    protected Integer org_SAID;


    /**
     *  Returns true if the value of any of the columns in this table has been
     *  modified. 
     */
    public boolean isDirty()
        {
        return this.dirty;
        }


    /**
     *  Clones this object.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
        {
        return super.clone();
        }


    /**
     *  Returns the value of ACCESSLEVEL
     * @return          the value of ACCESSLEVEL
     */
    public Integer getACCESSLEVEL()
        {
        return ACCESSLEVEL;
        }


    /**
     *  Returns the value of PASSWORD
     * @return          the value of PASSWORD
     */
    public String getPASSWORD()
        {
        return PASSWORD;
        }


    /**
     *  Returns the value of CREATEDON
     * @return          the value of CREATEDON
     */
    public Timestamp getCREATEDON()
        {
        return CREATEDON;
        }


    /**
     *  Returns the value of LOGIN
     * @return          the value of LOGIN
     */
    public String getLOGIN()
        {
        return LOGIN;
        }


    /**
     *  Returns the value of SAID
     * @return          the value of SAID
     */
    public Integer getSAID()
        {
        return SAID;
        }


    /**
     *  Flags this object as clean.
     */
    public void setClean()
        {
        this.dirty = false;
        }


    /**
     *  Returns the value of SITENAME
     * @return          the value of SITENAME
     */
    public String getSITENAME()
        {
        return SITENAME;
        }
    }
