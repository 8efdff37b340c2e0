/*
 * Host call 9: the id of a page group and its children's places, still encoded (each a child id,
 * its bounds, its frame, a region count and the regions) for HostBridge.placeChildren to read.
 */
package app.bridge;

public final class PlacesRequest {
    public final long id;
    public final byte[] places;

    public PlacesRequest(BinaryMessageWriter reader) {
        this.id = reader.readLong();
        this.places = reader.readBytes();
    }
}
