package com.velronia.sradef.db;

import java.io.Serializable;
import java.sql.Timestamp;

public class VOSITE implements Serializable, Cloneable
    {

    protected boolean dirty = false;

    protected String METADESC;

    public void setMETADESC(String s)
        {
        this.METADESC = s;
        this.dirty = true;
        }

    protected String SITENAME;

    public void setSITENAME(String s)
        {
        this.SITENAME = s;
        this.dirty = true;
        }

    protected String SITECATEGORY;

    public void setSITECATEGORY(String s)
        {
        this.SITECATEGORY = s;
        this.dirty = true;
        }

    protected String DIRNAME;

    public void setDIRNAME(String s)
        {
        this.DIRNAME = s;
        this.dirty = true;
        }

    protected Timestamp EXPDATE;

    public void setEXPDATE(Timestamp d)
        {
        this.EXPDATE = d;
        this.dirty = true;
        }

    protected String STATUS;

    public void setSTATUS(String s)
        {
        this.STATUS = s;
        this.dirty = true;
        }

    protected Timestamp CREATEDON;

    public void setCREATEDON(Timestamp d)
        {
        this.CREATEDON = d;
        this.dirty = true;
        }

    protected String METAKEYWORDSC;

    public void setMETAKEYWORDSC(String s)
        {
        this.METAKEYWORDSC = s;
        this.dirty = true;
        }


    protected String org_SITENAME;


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
     *  Returns the value of SITECATEGORY
     * @return          the value of SITECATEGORY
     */
    public String getSITECATEGORY()
        {
        return SITECATEGORY;
        }


    /**
     *  Returns the value of EXPDATE
     * @return          the value of EXPDATE
     */
    public Timestamp getEXPDATE()
        {
        return EXPDATE;
        }


    /**
     *  Returns the value of METADESC
     * @return          the value of METADESC
     */
    public String getMETADESC()
        {
        return METADESC;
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
     *  Returns the value of METAKEYWORDSC
     * @return          the value of METAKEYWORDSC
     */
    public String getMETAKEYWORDSC()
        {
        return METAKEYWORDSC;
        }


    /**
     *  Returns the value of SITENAME
     * @return          the value of SITENAME
     */
    public String getSITENAME()
        {
        return SITENAME;
        }


    /**
     *  Flags this object as clean.
     */
    public void setClean()
        {
        this.dirty = false;
        }


    /**
     *  Returns the value of STATUS
     * @return          the value of STATUS
     */
    public String getSTATUS()
        {
        return STATUS;
        }


    /**
     *  Returns the value of DIRNAME
     * @return          the value of DIRNAME
     */
    public String getDIRNAME()
        {
        return DIRNAME;
        }
    }
