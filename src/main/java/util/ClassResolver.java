package util;

public class ClassResolver
{
    // Looks up a class by its fully qualified name, as SystemUtils does for its clock.
    public static Class forName(String name) throws ClassNotFoundException
    {
        return Class.forName(name);
    }
}
