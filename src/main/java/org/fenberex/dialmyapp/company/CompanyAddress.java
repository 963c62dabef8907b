/*
 * Item over a profile's "addresses" entry at an index; getAddress reads its "address" string, or
 * null.
 */
package org.fenberex.dialmyapp.company;

public class CompanyAddress extends CompanyNameItem
{
    public CompanyAddress(CompanyProfile profile, int idx) {
        super(profile, "addresses", idx);
    }

    public String getAddress()
    {return getJSON().optString("address",null);}
}
