/*
 * Single callback for starting an activity for a result on behalf of a part handler.
 */
package com.brivovio.qandroidapp.post;

import android.content.Intent;

interface SubActivityStarter {
    void startActivityForResult(int requestCode, Intent intent, AbstractActivityPartHandler handler);
}
