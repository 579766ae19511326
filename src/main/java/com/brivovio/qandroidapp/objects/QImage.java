/*
 * Wraps a Bitmap so that it can pass through Java serialization. writeObject and readObject
 * replace the default field handling: a boolean marks whether an image is present, and if so it is
 * followed by the bitmap as a full-quality PNG byte array. Reading consumes the stream in that
 * same order and decodes the bytes back into a Bitmap.
 */
package com.brivovio.qandroidapp.objects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class QImage implements Serializable {

    private static final long serialVersionUID = 111696345129311948L;

    private Bitmap img;

    public Bitmap getImage() {
        return img;
    }

    public void setImage(final Bitmap image) {
        this.img = image;
    }

    /**
     * The default field writer is not called, so img itself is never written directly; a null
     * image is recorded as a single false flag.
     */
    private void writeObject(final ObjectOutputStream out) throws IOException {
        if (img == null) {
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            final ByteArrayOutputStream stream = new ByteArrayOutputStream();
            img.compress(Bitmap.CompressFormat.PNG, 100, stream);
            final byte[] byteArray = stream.toByteArray();
            out.writeObject(byteArray);
        }
    }


    /**
     * Must read exactly what writeObject wrote: the flag first, then the byte array only when the
     * flag is true. A null array leaves img null.
     */
    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        final boolean gotImage = in.readBoolean();
        if (gotImage) {
            final byte[] byteArray = (byte[]) in.readObject();
            if (byteArray != null) {
                this.img = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
            }
        }
    }
}
