// Stand-in for the host platform's theme service (an OSGi service; no members are used).
package com.ibm.rcp.jface.themes;

public interface IThemeService {
}
