// Stand-in for the ads SDK's request (com.google.ads.AdRequest): holds the targeting it is given.
package com.google.ads;

public class AdRequest {
    public enum Gender { MALE }

    Gender gender;

    public void setGender(Gender gender) {
        this.gender = gender;
    }
}
