/*
 * Item over a profile's "emails" entry at an index; getEmail reads its "email" string, or null.
 */
package org.fenberex.dialmyapp.company;

public class CompanyEmail extends CompanyNameItem
{
    public CompanyEmail(CompanyProfile profile, int idx) {
        super(profile, "emails", idx);
    }

    public String getEmail()
    {return getJSON().optString("email",null);}
}
