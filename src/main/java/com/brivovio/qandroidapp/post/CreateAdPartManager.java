/*
 * Lets a part handler tell its activity that the shared ad changed.
 */
package com.brivovio.qandroidapp.post;

interface CreateAdPartManager {

	void onModelUpdate(CreateAdPartHandler createAdPartHandler);

}
