/*
 * QOffer's constructor fills this field by field from an offer's "company" JSON. Of its seven
 * fields, only the name can be read back.
 */
package com.brivovio.qandroidapp.searchobjects;

import java.io.Serializable;

/**
 * The company behind a business offer.
 */
public class QCompany implements Serializable {

    private static final long serialVersionUID = 4790263513734215409L;

    private String id;
    private String name;
    private String webpage;
    private String logo;
    private String about;
    private String extension;
    /**
     * Stays 0 when the JSON has no productCount, because QOffer reads it with optInt.
     */
    private int productCount;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public void setId(String id) { this.id = id; }
    public void setWebpage(String webpage) { this.webpage = webpage; }
    public void setLogo(String logo) { this.logo = logo; }
    public void setAbout(String about) { this.about = about; }
    public void setExtension(String extension) { this.extension = extension; }
    public void setProductCount(int productCount) { this.productCount = productCount; }
}
