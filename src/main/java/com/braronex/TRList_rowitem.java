/*
 * Holds one transaction row, an int and five strings read from the server reply, with plain
 * getters and setters.
 */
package com.braronex;

public class TRList_rowitem {
    private int irany;
    private String osszeg;
    private String date;
    private String mobil;
    private String utalas;
    private String desc;

    /**
     * Argument order differs from field order: desc is fourth, utalas fifth and mobil sixth,
     * matching how TranzakcioFragment passes leiras, tipus and mobil.
     */
    public TRList_rowitem(int irany,String osszeg, String date, String desc,String utalas,String mobil) {
        this.irany = irany;
        this.osszeg = osszeg;
        this.date = date;
        this.mobil=mobil;
        this.utalas=utalas;
        this.desc = desc;
    }

    public int getIrany() {
        return irany;
    }

    public void setIrany(int irany) {
        this.irany = irany;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getOsszeg() {
        return osszeg;
    }

    public void setOsszeg(String osszeg) {
        this.osszeg = osszeg;
    }

    public String getMobil() {
        return mobil;
    }

    public void setMobil(String mobil) {
        this.mobil = mobil;
    }

    /**
     * Only the exact value "1" yields the label "Utalás"; anything else yields an empty string,
     * and the raw value is never returned.
     */
    public String getUtalas() {
        if (utalas.equals("1")){
            return "Utalás";
        }else return "";
    }

    public void setUtalas(String utalas) {
        this.utalas = utalas;
    }

    @Override
    public String toString() {
        return osszeg + "\n"+ desc;
    }
}
