package org.fenberex.dialmyapp.util;

import android.content.Context;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;

import java.util.List;

public class MobileNetworkUtils {

    /**
     * Id of the cell the phone is registered on; -1 when unknown or not permitted.
     */
    @SuppressWarnings("MissingPermission")
    public static int getCellId(Context context) {
        // Catching Throwable turns a missing permission or an absent telephony service into -1.
        try {
            List<CellInfo> cells = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getAllCellInfo();
            if (cells != null) {
                for (CellInfo cell : cells) {
                    // Neighbouring cells are listed too; only a registered cell's id is returned.
                    if (!cell.isRegistered()) continue;
                    // The first registered cell of these three types wins; other cell types are
                    // passed over.
                    if (cell instanceof CellInfoGsm) return ((CellInfoGsm) cell).getCellIdentity().getCid();
                    if (cell instanceof CellInfoLte) return ((CellInfoLte) cell).getCellIdentity().getCi();
                    if (cell instanceof CellInfoWcdma) return ((CellInfoWcdma) cell).getCellIdentity().getCid();
                }
            }
        } catch (Throwable ignore) {
        }
        return -1;
    }
}
