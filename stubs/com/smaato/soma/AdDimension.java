// Stand-in for the Smaato SOMA banner (com.smaato.soma): the banner sizes the app asks for.
package com.smaato.soma;

public enum AdDimension {
    MEDIUMRECTANGLE
}
