package ru.lordera.math;

/**
 * Spherical (Web) Mercator: tile numbers and metres.
 */
public class geo {
    private static final double ORIGIN_SHIFT = Math.PI * 6378137;

    /**
     * Google (XYZ) tile numbers {x, y} of the tile that holds the point: y counts from the north.
     */
    public int[] GoogleTile(double lat, double lon, int zoom) {
        double n = Math.pow(2, zoom);
        double latRad = Math.toRadians(lat);
        int x = (int) Math.floor((lon + 180) / 360 * n);
        int y = (int) Math.floor((1 - Math.log(Math.tan(latRad) + 1 / Math.cos(latRad)) / Math.PI) / 2 * n);
        return new int[]{x, y};
    }

    /**
     * {lat, lon} of the centre of tile x with y read as a TMS row (counted from the south).
     */
    public double[] TileLatLonCenter(int x, int y, int zoom) {
        double n = Math.pow(2, zoom);
        double lon = (x + 0.5) / n * 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (2 * (y + 0.5) / n - 1))));
        return new double[]{lat, lon};
    }

    /**
     * Spherical Mercator metres {mx, my} of the point.
     */
    public double[] LatLonToMeters(double lat, double lon) {
        double mx = lon * ORIGIN_SHIFT / 180;
        double my = Math.log(Math.tan((90 + lat) * Math.PI / 360)) * 6378137;
        return new double[]{mx, my};
    }
}
