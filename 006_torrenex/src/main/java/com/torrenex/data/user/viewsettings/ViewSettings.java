package com.torrenex.data.user.viewsettings;

import java.io.Serializable;

/**
 * The view settings of a user, kept with the user; no property of its own is used yet.
 */
public class ViewSettings implements Serializable {
}
