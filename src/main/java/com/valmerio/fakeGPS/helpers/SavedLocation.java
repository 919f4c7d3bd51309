/*
 * A Serializable value object for one map place: its coordinates plus address text, with every
 * field marked @Expose so that LocationStore writes it to JSON. Identity depends only on the
 * coordinates; equals and hashCode ignore the address fields and the resolved flag. getLabel and
 * getDisplayAddress build the two display strings from the text fields, where "" stands for
 * unknown.
 */
package com.valmerio.fakeGPS.helpers;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class SavedLocation implements Serializable {

    @Expose
    private double latitude;

    @Expose
    private double longitude;

    @Expose
    private String houseNumber = "";

    @Expose
    private String city = "";

    @Expose
    private String street = "";
    @Expose
    private String country = "";
    @Expose
    private String postalCode = "";

    /**
     * Set true by GeocodeTask once an address is filled in, and false when the lookup fails.
     */
    @Expose
    private boolean resolved = false;

    public void setResolved(boolean resolved) {
        this.resolved = resolved;
    }

    public void setCountry(String country) {
        this.country = country;
    }



    public String getPostalCode() {
        return (this.postalCode == "")?"":this.postalCode;
    }

    /**
     * The argument is discarded, so postalCode keeps its initial "" or whatever Gson loaded.
     */
    public void setPostalCode(String postalCode) {
        // The postal code is not stored.
    }

    public void setHouseNumber(String houseNumber) {
        this.houseNumber = houseNumber;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof SavedLocation){
            SavedLocation other = (SavedLocation) o;
            // Exact double comparison: 48.1 and 48.1000001 count as different places.
            if (latitude == other.latitude && longitude == other.longitude)
            return true;
        }
        return false;
    }

    public String getLabel() {
        // With neither a house number nor a street the place shows as "Dropped Pin". street has no
        // setter here, so it is filled only from JSON.
        if(houseNumber.equals("") && street.equals("")){
           return "Dropped Pin";
        }else {
            return houseNumber + " " + getStreet();
        }
    }

    public String getStreet() {
        return (this.street == "")?"":this.street;
    }

    public boolean isResolved() {
        return resolved;
    }

    @Override
    public int hashCode(){
        // Sum of the two Double hashes. Like equals, it uses only the coordinates, so equal places
        // hash alike.
        return ((Double)latitude).hashCode() +((Double)longitude).hashCode();
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public String getCountry() {
        return (this.country == "")?"":this.country;
    }

    public String getDisplayAddress() {
        if (this.getLabel().equals("") && this.getStreet().equals("")) {
            return this.getPostalCode();
        }
        // Prefers "city, country", then either value alone: city "Lyon" and country "France" give
        // "Lyon, France"; with both empty the empty city is returned.
        if(!"".equals(city)){
            if(!"".equals(this.getCountry())){
                return city + ", " + this.getCountry();
            }else{
                return city;
            }
        }else{
            if(!"".equals(this.getCountry())){
                return this.getCountry();
            }
        }
        return city;
    }
}
