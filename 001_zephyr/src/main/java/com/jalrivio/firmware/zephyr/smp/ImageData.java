package com.jalrivio.firmware.zephyr.smp;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Container for an queried list of images.
 */
public class ImageData {

    /**
     * The constructor copies the given images into this list, so later changes to the caller's
     * list do not show here.
     */
    private final List<Image> images = new ArrayList<Image>();
    private final int splitStatus;

    /**
     * Constructs image data with all default values.
     */
    public ImageData(){
        this(Collections.emptyList(), 0);
    }

    /**
     * Constructs a image data payload serialized from their JSON representation.
     *
     * @param images List of images to build from.
     * @param splitStatus splitStatus value.
     */
    @JsonCreator
    public ImageData(
        @JsonProperty("images") final List<Image> images,
        @JsonProperty("splitStatus") final int splitStatus
    ) {
        // A null images list makes addAll throw NullPointerException.
        this.images.addAll(images);
        this.splitStatus = splitStatus;
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof ImageData)) {
            return false;
        }
        final ImageData imageData = (ImageData) object;
        return splitStatus == imageData.splitStatus && images.equals(imageData.images);
    }

    /**
     * Returns an unmodifiable list of image objects.
     */
    public List<Image> getImages() {
        // Returns a read-only view of the internal list, not a copy.
        return Collections.unmodifiableList(images);
    }

    /**
     * Returns the split status identifier.
     */
    public int getSplitStatus() {
        return this.splitStatus;
    }

    @Override
    public int hashCode() {
        return Objects.hash(images, splitStatus);
    }

    @Override
    public String toString() {
        final String pattern = "ImageData [images=%s, splitStatus=%s]";
        return String.format(pattern, images, splitStatus);
    }
}
