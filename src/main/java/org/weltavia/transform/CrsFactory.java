package org.weltavia.transform;

import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.Registry;
import org.locationtech.proj4j.UnknownAuthorityCodeException;
import org.locationtech.proj4j.io.Proj4FileReader;
import org.locationtech.proj4j.parser.Proj4Parser;

/**
 * A factory for creating instances of {@link CoordinateReferenceSystem},
 * given a name or a definition as a set of parameters.
 * 
 * @see CoordinateTransform
 *
 */
public class CrsFactory {

    /**
     * These statics are shared by every factory instance.
     */
    private static Proj4FileReader nameParser = new Proj4FileReader();
    private static Registry paramSet = new Registry();

    private static String[] splitWhitespace(String s) {
        // Leading whitespace produces an empty first element. For example, " +a +b" splits into
        // "", "+a" and "+b".
        return s.split("\\s+");
    }

    /**
     * Creates a CRS from a name, 
     * whose parameters are looked up by the name parser.
     *
     * @param srsName the name of the CRS
     * @return a new CRS
     * @throws UnknownCrsException if no parameters are found for the name
     */
    public CoordinateReferenceSystem createFromName(String srsName) {
        String[] specArgs = nameParser.getParameters(srsName);
        // An unknown name throws here, while createFromParameters returns null for a null array.
        if (specArgs == null)
            throw new UnknownAuthorityCodeException(srsName);

        return createFromParameters(srsName, specArgs);
    }

    /**
     * Create a CRS from a whitespace separated parameter string.
     *
     * @param srsParams the name for the CRS
     * @param srsDef the whitespace separated parameters to use to create the CRS
     * @return a new CRS
     * 
     * @see org.locationtech.proj4j.parser.Proj4Parser#parse(String, String[])
     */
    public CoordinateReferenceSystem createFromParameters(String srsParams, String srsDef) {
        // srsParams serves as the CRS name.
        return createFromParameters(srsParams, splitWhitespace(srsDef));
    }

	/**
	 * Create a CRS from a set of parameters.
	 * 
	 * @param srsDefName
	 * 	the name for the CRS
	 * @param srsDefs
	 * 	the parameters to use to create the CRS
	 * @return a new CRS, or <code>null</code> if no parameters are given
	 * 
	 * @see org.locationtech.proj4j.parser.Proj4Parser#parse(String, String[])
	 */
	public CoordinateReferenceSystem createFromParameters(String srsDefName, String[] srsDefs) {
		// Only a null array returns null. An empty array still goes to the parser.
		if (srsDefs == null)
			return null;
		// A new parser is created per call, while the registry is shared.
		Proj4Parser helper = new Proj4Parser(paramSet);
		return helper.parse(srsDefName, srsDefs);
	}

}
