/*
 * Host stand-in for the NativeImageProcessor library that SetPhotoEffectActivity loads by name.
 * The filters of package f are plain Java here, so the library only has to load.
 */
int native_image_processor_loaded(void) {
    return 1;
}
