// Stand-in for Firebase Storage's StorageMetadata (firebase-storage is not served and its servers
// can't be had): content type and cache control given at upload, and the object's reference.
package com.google.firebase.storage;

public class StorageMetadata {
    private final String contentType;
    private final String cacheControl;
    private final StorageReference reference;

    StorageMetadata(String contentType, String cacheControl, StorageReference reference) {
        this.contentType = contentType;
        this.cacheControl = cacheControl;
        this.reference = reference;
    }

    String getContentType() {
        return contentType;
    }

    String getCacheControl() {
        return cacheControl;
    }

    /** The uploaded object's reference; null on metadata that was only built, not uploaded. */
    public StorageReference getReference() {
        return reference;
    }

    public static class Builder {
        private String contentType;
        private String cacheControl;

        public Builder() {
        }

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setCacheControl(String cacheControl) {
            this.cacheControl = cacheControl;
            return this;
        }

        public StorageMetadata build() {
            return new StorageMetadata(contentType, cacheControl, null);
        }
    }
}
