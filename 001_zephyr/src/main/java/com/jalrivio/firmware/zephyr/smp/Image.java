package com.jalrivio.firmware.zephyr.smp;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Immutable representation of an SMP image. This object does not represent a
 * firmware image compiled for flashing to any microcomputer.
 */
public class Image {

    /**
     * All fields are final and set only by a constructor, and there are no setters.
     */
    private final int slot;
    private final String version;
    private final String hash;
    private final boolean bootable;
    private final boolean pending;
    private final boolean confirmed;
    private final boolean active;

    /**
     * Constructs an image object with all default values.
     */
    public Image(){
        // Delegates with slot 0, empty version and hash strings, and every flag false.
        this(0, "", "", false, false, false, false);
    }

    /**
     * Constructs an image object serialized from their JSON representation.
     * 
     * @param slot Slot identifier.
     * @param version Version identifier.
     * @param hash Hash identifier.
     * @param bootable True if image is bootable.
     * @param pending True if image is pending for flashing.
     * @param confirmed True if image is has been flashed.
     * @param active True if image is currently active in firmware.
     */
    @JsonCreator
    public Image(
            @JsonProperty("slot") final int slot,
            @JsonProperty("version") final String version,
            @JsonProperty("hash") final String hash,
            @JsonProperty("bootable") final boolean bootable,
            @JsonProperty("pending") final boolean pending,
            @JsonProperty("confirmed") final boolean confirmed,
            @JsonProperty("active") final boolean active) {
        // Values are stored as given without checks, so a null version or hash stays null.
        this.slot = slot;
        this.version = version;
        this.hash = hash;
        this.bootable = bootable;
        this.pending = pending;
        this.confirmed = confirmed;
        this.active = active;
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof Image)) {
            return false;
        }
        final Image image = (Image) object;
        return slot == image.slot && bootable == image.bootable && pending == image.pending
                && confirmed == image.confirmed && active == image.active
                && Objects.equals(version, image.version) && Objects.equals(hash, image.hash);
    }

    /**
     * Returns the hash code for this image.
     */
    public String getHash() {
        return this.hash;
    }

    /**
     * Returns the slot assigned to this image.
     */
    public int getSlot() {
        return this.slot;
    }

    /**
     * Returns the version string for this image.
     */
    public String getVersion() {
        return this.version;
    }

    @Override
    public int hashCode() {
        // Combines all seven fields, the same set that toString prints.
        return Objects.hash(active, bootable, confirmed, hash, pending, slot, version);
    }

    /**
     * Returns true if this image is currently active in firmware.
     */
    public boolean isActive() {
        return this.active;
    }

    /**
     * Returns true if this image is bootable.
     */
    public boolean isBootable() {
        return this.bootable;
    }

    /**
     * Returns true if this image is has been flashed.
     */
    public boolean isConfirmed() {
        return this.confirmed;
    }

    /**
     * Returns true if this image is pending for flashing.
     */
    public boolean isPending() {
        return this.pending;
    }

    @Override
    public String toString() {
        // Prints every field, including the hash string, in declaration order.
        final String pattern = "Image [slot=%s, version=%s, hash=%s, bootable=%s, pending=%s, confirmed=%s, active=%s]";
        return String.format(pattern, slot, version, hash, bootable, pending, confirmed, active);
    }
}
