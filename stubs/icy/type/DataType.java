// Stand-in for Icy's icy.type.DataType: only the 8-bit type that the plug-in asks for.
package icy.type;

public enum DataType
{
	BYTE
}
