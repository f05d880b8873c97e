package org.lorratec.impile;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class DeskTest extends AppTestBase {

    @Test
    public void tappedAlbumDealsTheInitialCount() throws Exception {
        File trip = album("DCIM/Trip", 7);
        start();
        Desktop desk = openAlbum(trip);
        waitForPile(desk, 5);
        assertEquals("Trip", desk.getTitle());
    }
}
