/*
 * Part of the stand-in for the Kill Bill host (Kill Bill 0.18 needs Java 8, which no registry here
 * serves). Not Kill Bill's code: it does only what this plug-in needs from its host.
 */
package org.killbill.billing.host;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

/**
 * An implementation of a Kill Bill interface: its methods go to the public method of the same name
 * and arity of a behaviour object, its getters read a map of values, and the rest answer with an
 * UnsupportedOperationException.
 */
final class Stand implements InvocationHandler {
    private final Class<?> type;
    private final Map<String, Object> values;
    private final Object behaviour;

    private Stand(final Class<?> type, final Map<String, Object> values, final Object behaviour) {
        this.type = type;
        this.values = values;
        this.behaviour = behaviour;
    }

    static <T> T of(final Class<T> type, final Map<String, Object> values, final Object behaviour) {
        return type.cast(Proxy.newProxyInstance(Stand.class.getClassLoader(), new Class<?>[]{type}, new Stand(type, values, behaviour)));
    }

    @Override
    public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
        final String name = method.getName();
        final int arity = args == null ? 0 : args.length;
        if (method.getDeclaringClass() == Object.class) {
            if ("equals".equals(name)) {
                return proxy == args[0];
            }
            return "hashCode".equals(name) ? System.identityHashCode(proxy) : type.getSimpleName() + values;
        }
        if (behaviour != null) {
            for (final Method candidate : behaviour.getClass().getMethods()) {
                if (candidate.getName().equals(name) && candidate.getParameterCount() == arity) {
                    try {
                        return candidate.invoke(behaviour, args);
                    } catch (final InvocationTargetException e) {
                        throw e.getCause();
                    }
                }
            }
        }
        if (values != null && arity == 0 && (name.startsWith("get") || name.startsWith("is"))) {
            final String property = name.substring(name.startsWith("is") ? 2 : 3);
            // A getter whose property is missing from the map returns null, false or 0 in this
            // stub instead of real account or billing data.
            return convert(values.get(Character.toLowerCase(property.charAt(0)) + property.substring(1)), method.getReturnType());
        }
        // Any call that no behaviour method matches and that is not a getter read from the map
        // throws here, whereas Kill Bill's own implementations of its interfaces carry the call
        // out.
        throw new UnsupportedOperationException(type.getSimpleName() + "." + name + " is not part of the host stand-in");
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object convert(final Object value, final Class<?> type) {
        if (value == null) {
            return type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : null;
        }
        if (type.isInstance(value) || type == boolean.class || type == int.class) {
            return value;
        }
        final String text = String.valueOf(value);
        if (type == UUID.class) {
            return UUID.fromString(text);
        } else if (type == LocalDate.class) {
            return new LocalDate(text);
        } else if (type == DateTime.class) {
            return new DateTime(text);
        } else if (type == DateTimeZone.class) {
            return DateTimeZone.forID(text);
        } else if (type == BigDecimal.class) {
            return new BigDecimal(text);
        } else if (type.isEnum()) {
            return Enum.valueOf((Class<Enum>) type, text);
        }
        throw new IllegalArgumentException("Can't read " + value + " as " + type);
    }
}
