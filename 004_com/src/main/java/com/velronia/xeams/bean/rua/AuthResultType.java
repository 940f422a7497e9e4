package com.velronia.xeams.bean.rua;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AuthResultType", propOrder = {
		"dkim", "spf"
})
public class AuthResultType {

    protected List<DKIMAuthResultType> dkim;
    @XmlElement(required = true)
    protected List<SPFAuthResultType> spf;

    /**
     * Gets the value of the spf property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the spf property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getSpf().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link SPFAuthResultType }
     * 
     * 
     */
    public List<SPFAuthResultType> getSpf() {
        if (spf == null) {
            spf = new ArrayList<SPFAuthResultType>();
        }
        return this.spf;
    }

    /**
     * Gets the value of the dkim property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the dkim property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDkim().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link DKIMAuthResultType }
     * 
     * 
     */
    public List<DKIMAuthResultType> getDkim() {
        if (dkim == null) {
            dkim = new ArrayList<DKIMAuthResultType>();
        }
        return this.dkim;
    }

}
