/*
 * QOffer's JSON constructor fills this from the offer's "contact" object, which also supplies the
 * location. QOffer.hasPhoneNumber reads the phone from here.
 */
package com.brivovio.qandroidapp.searchobjects;

import com.brivovio.qandroidapp.objects.QLocation;

import java.io.Serializable;

/**
 * The seller of an offer, with the offer's place.
 */
public class QContact implements Serializable {

    private static final long serialVersionUID = -3023581920467384460L;

    private String name;
    private String email;
    private String phone;
    private boolean hidePhone;
    private boolean hideLocation;
    /**
     * QOffer builds this with coordinates that default to 0, 0 and with a country, city, area,
     * locality and address that may each be null.
     */
    private QLocation location;
    /**
     * score and webshop have setters only, so nothing shown reads them back.
     */
    private int score;
    private boolean webshop;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public void setEmail(String email) { this.email = email; }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    public boolean isHidePhone() { return hidePhone; }
    public void setHidePhone(boolean hidePhone) { this.hidePhone = hidePhone; }
    public boolean isHideLocation() { return hideLocation; }
    public void setHideLocation(boolean hideLocation) { this.hideLocation = hideLocation; }
    public QLocation getLocation() { return location; }
    public void setLocation(QLocation location) { this.location = location; }
    public void setScore(int score) { this.score = score; }
    public void setWebshop(boolean webshop) { this.webshop = webshop; }
}
