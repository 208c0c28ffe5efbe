/*
 * Host stand-in for the NativeImageProcessor library that SetPhotoEffectActivity loads by name.
 * The stand-in filters of com.zomato.photofilters are plain Java, so the library only has to load.
 */
int native_image_processor_loaded(void) {
    return 1;
}
