package nl.ixvodex.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFileWriteable;
import ucar.nc2.Variable;

/**
 * Holds the actual variable objects for the set of variables that contain coordinates.
 * For a curvilinear grid these are the x/y or lon/lat coordinates and bounds coordinates.
 */
public class Coordinate2DVariableSet {

    private final Variable xCoordinatesVariable;
    private final Variable yCoordinatesVariable;
    private final boolean latitudeLongitude;
    private Variable boundsXCoordinatesVariable = null;
    private Variable boundsYCoordinatesVariable = null;

    /**
     * Picks one coordinate pair for the variable set. A lat/lon pair wins over an x/y pair when
     * both are present, and the file is rejected when neither pair is complete. A bounds variable
     * is optional, but x and y bounds must be present together or not at all.
     */
    public Coordinate2DVariableSet(NetcdfFile netcdfFile, String[] coordinateVariableNames) throws Exception {
        if (netcdfFile == null) {
            throw new IllegalArgumentException("netcdfFile == null");
        }
        if (coordinateVariableNames == null) {
            throw new IllegalArgumentException("coordinateVariableNames == null");
        }

        // Get the variables that hold the coordinates.
        {
            Variable latitudeVariable = NetcdfUtils.getLatitudeCoordinateVariable(netcdfFile, coordinateVariableNames);
            Variable longitudeVariable = NetcdfUtils.getLongitudeCoordinateVariable(netcdfFile, coordinateVariableNames);
            // Both latitude and longitude must be found. If only one is present, the code falls
            // through to the x/y lookup rather than mixing a lat/lon axis with an x/y axis.
            if (latitudeVariable != null  &&  longitudeVariable != null) {
                // Use latitude and longitude coordinates.
                xCoordinatesVariable = longitudeVariable;
                yCoordinatesVariable = latitudeVariable;
                latitudeLongitude = true;
            }
            else {
                // Try to find an x/y coordinate system.
                Variable xVariable = NetcdfUtils.getXCoordinateVariable(netcdfFile, coordinateVariableNames);
                Variable yVariable = NetcdfUtils.getYCoordinateVariable(netcdfFile, coordinateVariableNames);
                if (xVariable != null  &&  yVariable != null) {
                    xCoordinatesVariable = xVariable;
                    yCoordinatesVariable = yVariable;
                    latitudeLongitude = false;
                }
                else {
                    throw new Exception("Invalid NetCDF file: Cannot find valid coordinate variables with names " + Arrays.asList(coordinateVariableNames) + " in NetCDF file " + netcdfFile.getLocation());
                }
            }
        }

        // Check bounds coordinate variables.
        Variable xBoundsVariable = NetcdfUtils.getBoundsVariableForVariable(netcdfFile , xCoordinatesVariable);
        Variable yBoundsVariable = NetcdfUtils.getBoundsVariableForVariable(netcdfFile , yCoordinatesVariable);
        // Every later method relies on the rule set here: the x and y bounds fields are either
        // both null or both set. They only test the x bounds field and assert the y bounds field.
        if (xBoundsVariable != null  &&  yBoundsVariable != null) {
            boundsXCoordinatesVariable = xBoundsVariable;
            boundsYCoordinatesVariable = yBoundsVariable;
        }
        else if (xBoundsVariable != null) {
            throw new Exception("Invalid NetCDF file: for coordinate variables " + xCoordinatesVariable.getFullName() + " and " + yCoordinatesVariable.getFullName() + " found x bounds coordinates variable but no y bounds coordinates variable in NetCDF file " + netcdfFile.getLocation());
        }
        else if (yBoundsVariable != null) {
            throw new Exception("Invalid NetCDF file: for coordinate variables " + xCoordinatesVariable.getFullName() + " and " + yCoordinatesVariable.getFullName() + " found y bounds coordinates variable but no x bounds coordinates variable in NetCDF file " + netcdfFile.getLocation());
        }
    }

    /**
     * Returns the coordinate variables in a fixed order: x, y, then the x bounds and y bounds
     * variables when present. The list has either two or four entries.
     */
    public List<Variable> getAllVariables()
    {
        List<Variable> allVariables = new ArrayList<>();
        allVariables.add(xCoordinatesVariable);
        allVariables.add(yCoordinatesVariable);
        if (boundsXCoordinatesVariable != null) {
            assert boundsYCoordinatesVariable != null;
            allVariables.add(boundsXCoordinatesVariable);
            allVariables.add(boundsYCoordinatesVariable);
        }
        return allVariables;
    }

    /**
     * Adds a copy of the coordinate variables to an existing NetCDF file.
     * The contents of the copies of the coordinate variables are empty at this point in time.
     * 
     * @param netcdfFile the NetCDF file to which a copy of the coordinate variables should be added.
     * @param coordinatesVariableNamePrefix a string to be used as a prefix in the names of the coordinate axis variables
     * @param newNodeDimension the node dimension to be used in the coordinate variables in the copy
     * @return a string to use as value for the coordinates attribute in a data variable 
     */
    public String addCopyToNetcdfFile(NetcdfFileWriteable netcdfFile ,
                                      String coordinatesVariableNamePrefix ,
                                      Dimension newNodeDimension) {
        
        // With prefix "mesh" the names become "mesh_x" and "mesh_y", and the returned coordinates
        // attribute value is "mesh_x mesh_y".
        String     newXCoordinatesVariableName = coordinatesVariableNamePrefix + "_x" ;
        String     newYCoordinatesVariableName = coordinatesVariableNamePrefix + "_y" ;
        final String newCoordinatesAttributeValue = newXCoordinatesVariableName + " " + newYCoordinatesVariableName ;
        
        Variable newXCoordinatesVariable = netcdfFile.addVariable(newXCoordinatesVariableName ,
                                                                 xCoordinatesVariable.getDataType() ,
                                                                 new Dimension[] {newNodeDimension}) ;
        // Attributes are copied before the bounds attribute is added below, so the new bounds
        // attribute refers to the new variable name and not to the name in the source file.
        NetcdfUtils.copyAttributes(xCoordinatesVariable , newXCoordinatesVariable) ;
        
        Variable newYCoordinatesVariable = netcdfFile.addVariable(newYCoordinatesVariableName ,
                                                                 yCoordinatesVariable.getDataType() ,
                                                                 new Dimension[] {newNodeDimension}) ;
        NetcdfUtils.copyAttributes(yCoordinatesVariable , newYCoordinatesVariable) ;
        
        if (boundsXCoordinatesVariable != null) {
            assert boundsYCoordinatesVariable != null;
            // Dimension 1 of the bounds variable is taken to be the number of corners per node.
            // The copy keeps that length but uses the new node dimension in place of dimension 0.
            Dimension newBoundsDimension =
                NetcdfUtils.getNewDimension(netcdfFile, "nMax" + coordinatesVariableNamePrefix + "_bounds", boundsXCoordinatesVariable.getDimension(1).getLength()) ;
            
            Variable newBoundsXCoordinatesVariable =
                netcdfFile.addVariable(coordinatesVariableNamePrefix + "_bounds_x" ,
                                       boundsXCoordinatesVariable.getDataType() ,
                                       new Dimension[] {newNodeDimension , newBoundsDimension}) ;
            NetcdfUtils.copyAttributes(boundsXCoordinatesVariable , newBoundsXCoordinatesVariable) ;
            // The bounds attribute names the new bounds variable so that the copy links x to
            // "prefix_bounds_x" and y to "prefix_bounds_y".
            newXCoordinatesVariable.addAttribute(new Attribute("bounds", newBoundsXCoordinatesVariable.getFullName())) ;
    
            Variable newBoundsYCoordinatesVariable =
                netcdfFile.addVariable(coordinatesVariableNamePrefix + "_bounds_y" ,
                                       boundsYCoordinatesVariable.getDataType() ,
                                       new Dimension[] {newNodeDimension , newBoundsDimension}) ;
            NetcdfUtils.copyAttributes(boundsYCoordinatesVariable , newBoundsYCoordinatesVariable) ;
            newYCoordinatesVariable.addAttribute(new Attribute("bounds", newBoundsYCoordinatesVariable.getFullName())) ;
        }
        
        return newCoordinatesAttributeValue ;
    }
    
    /**
     * Copies the coordinates of variables in this coordinate variable set to corresponding variables in a given coordinate variable set in a different file.
     * 
     * @param destNetcdfFile the destination NetCDF file to which the destination coordinate variable set refers
     * @param dest the destination coordinate variable set
     * @throws Exception if copying the values fails
     */
    public void copyValues(NetcdfFileWriteable destNetcdfFile ,
                           Coordinate2DVariableSet      dest) throws Exception {
        
        // The destination set is expected to have the same shape as this one. If this set has
        // bounds but the destination set does not, null bounds variables are passed to the copy.
        NetcdfUtils.copyValues(destNetcdfFile, xCoordinatesVariable, dest.xCoordinatesVariable);
        NetcdfUtils.copyValues(destNetcdfFile, yCoordinatesVariable, dest.yCoordinatesVariable);
        if (boundsXCoordinatesVariable != null) {
            assert boundsYCoordinatesVariable != null;
            NetcdfUtils.copyValues(destNetcdfFile, boundsXCoordinatesVariable, dest.boundsXCoordinatesVariable);
            NetcdfUtils.copyValues(destNetcdfFile, boundsYCoordinatesVariable, dest.boundsYCoordinatesVariable);
        }
    }

    public boolean isLatitudeLongitude() {
        return latitudeLongitude;
    }

    public int getCoordinateCount() {
        // The node count is the length of the first dimension of the x variable. The y variable is
        // assumed to have the same length.
        return xCoordinatesVariable.getDimension(0).getLength();
    }

    public double[] getXCoordinates() throws IOException {
        // The cast needs a one-dimensional variable of type double. Any other type or rank fails
        // with a ClassCastException.
        return (double[]) xCoordinatesVariable.read().copyToNDJavaArray();
    }

    public double[] getYCoordinates() throws IOException {
        return (double[]) yCoordinatesVariable.read().copyToNDJavaArray();
    }

    public double[][] getBoundsXCoordinates() throws IOException {
        // Returns null when the file has no bounds. When bounds are present, the cast needs a
        // two-dimensional double array indexed as [node][corner].
        return (boundsXCoordinatesVariable == null)  ?  null  :  (double[][]) boundsXCoordinatesVariable.read().copyToNDJavaArray();
    }

    public double[][] getBoundsYCoordinates() throws IOException {
        return (boundsYCoordinatesVariable == null)  ?  null  :  (double[][]) boundsYCoordinatesVariable.read().copyToNDJavaArray();
    }

    public double getBoundsXMissingValue() {
        // Returns NaN when there are no bounds, so callers can test the result with Double.isNaN.
        return  (boundsXCoordinatesVariable == null)  ?  Double.NaN  :  NetcdfUtils.getMissingValueDouble(boundsXCoordinatesVariable);
    }

    public double getBoundsYMissingValue() {
        return  (boundsYCoordinatesVariable == null)  ?  Double.NaN  :  NetcdfUtils.getMissingValueDouble(boundsYCoordinatesVariable);
    }
}
