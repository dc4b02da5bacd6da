/*
 * Mutable profile data that the profile request, GetProfileEvent and the screens pass between
 * them. Being Serializable, it can be written to a stream or an Intent extra.
 */
package model;

import java.io.Serializable;

/**
 * The user's profile as the server keeps it. A gender of -1 means not set.
 */
public class UserProfile implements Serializable {

    private String realName;
    /**
     * Kept as text in whatever form the server sends; nothing here parses it.
     */
    private String birthDate;
    /**
     * Starts at -1, so a profile built locally counts as unset until setGender is called.
     */
    private int gender = -1;
    private String email;
    private String countryCode;
    private String mobileNumber;
    private String language;

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
