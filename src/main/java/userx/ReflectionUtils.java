package userx;

import java.lang.reflect.Field;

public class ReflectionUtils {

    /**
     * The value of the named field, declared in obj's class or a superclass, or null.
     */
    public static Object getField(String name, Object obj) {
        // Walks up to Object, so a field declared in a subclass wins over one of the same name in
        // a superclass.
        for (Class<?> cls = obj.getClass(); cls != null; cls = cls.getSuperclass()) {
            try {
                Field field = cls.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(obj);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (Exception e) {
                // Any access failure gives null, the same as a missing field.
                return null;
            }
        }
        return null;
    }
}
