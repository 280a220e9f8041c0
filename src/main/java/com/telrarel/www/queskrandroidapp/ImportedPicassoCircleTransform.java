package com.telrarel.www.queskrandroidapp;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

/**
 * Crops Picasso's images to a circle, for avatars and group pictures.
 */
public class ImportedPicassoCircleTransform extends CropCircleTransformation {
}
