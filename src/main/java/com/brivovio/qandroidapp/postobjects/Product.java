package com.brivovio.qandroidapp.postobjects;

import java.io.Serializable;

//TODO: Not yet implemented.
class Product implements Serializable {
}
