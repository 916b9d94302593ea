// Stand-in for the fiscal driver's (libfptr10) interface: the members that the settings screens call.
package ru.obvonex.drivers10.fptr;

public interface IFptr {
    String getSettings();

    void setParam(int paramId, String value);

    int utilMapping();

    String getParamString(int paramId);

    void destroy();
}
