package com.pritatix.sdk.channel.pritatix.bean;

/**
 * A country or region of the phone number picker: its calling code (area, e.g. "86") and name.
 * assets/area.json holds a list of {"area": ..., "name": ...}.
 */
public class CountryBean {

    private String area;
    private String name;

    public CountryBean(String area, String name) {
        this.area = area;
        this.name = name;
    }

    public String getArea() {
        return area;
    }

    public String getName() {
        return name;
    }
}
