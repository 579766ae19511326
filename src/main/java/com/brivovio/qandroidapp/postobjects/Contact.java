/*
 * Holds the advertiser's name, email, phone and company name, plus two flags for hiding the
 * location and the phone. Every field is a plain get/set pair with no checks, so any string may be
 * null or empty.
 */
package com.brivovio.qandroidapp.postobjects;

import java.io.Serializable;

/**
 * The advertiser's contact details as entered in the post form.
 */
public class Contact implements Serializable {

    /**
     * Part of the serialized form: changing it makes Contact objects serialized earlier fail to
     * deserialize.
     */
    private static final long serialVersionUID = -6305823406745151342L;

    private String name;
    private String email;
    private String phone;
    private String companyName;
    private boolean hideLocation;
    private boolean hidePhone;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    public String getCompanyName() { return companyName; }
    public void setCompanyName(String companyName) { this.companyName = companyName; }
    /**
     * These boolean getters use get rather than is, and both flags default to false.
     */
    public boolean getHideLocation() { return hideLocation; }
    public void setHideLocation(boolean hideLocation) { this.hideLocation = hideLocation; }
    public boolean getHidePhone() { return hidePhone; }
    public void setHidePhone(boolean hidePhone) { this.hidePhone = hidePhone; }
}
