/*
 * Callback that receives one BackgroundData location.
 */
package com.calvaza.location.uploadlocation;

import com.calvaza.location.epathmap.model.bean.BackgroundData;

public interface EpathLocationBackgroundListener{
        void onReceiveBackGroundLocation(BackgroundData location);
}
