/*
 * A plain ArrayList of DataHandler objects under its own name.
 */
package edu.pm;

import java.util.ArrayList;

final class DataHandlers extends ArrayList<DataHandler> {}
