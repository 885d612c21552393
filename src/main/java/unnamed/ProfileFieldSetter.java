/*
 * Writes one string value into a BaseConnection, with the kind choosing which numeric option key
 * is set. Each shared constant fixes a kind. apply casts the value to String and, for every kind
 * but 9, stores it under that kind's key or removes the key when the value is null. Kind 9 passes
 * the value, null included, to setTextValue instead. Targets that are not a BaseConnection are
 * ignored, and a kind outside 0 to 12 throws a NullPointerException.
 */
package unnamed;

public final class ProfileFieldSetter<T> implements Operation<T> {


    /**
     * Each constant's name gives the key its kind writes, but kinds do not follow key order: kind
     * 5 writes 10180 and kind 11 writes 10210. A new key therefore needs both a new kind here and
     * a matching switch case.
     */
    public static final ProfileFieldSetter<String>
            SET_KEY_10250 = new ProfileFieldSetter(0),
            SET_KEY_10270 = new ProfileFieldSetter(1),
            SET_KEY_10280 = new ProfileFieldSetter(2),
            SET_KEY_10310 = new ProfileFieldSetter(3),
            SET_KEY_10320 = new ProfileFieldSetter(4),
            SET_KEY_10180 = new ProfileFieldSetter(5),
            SET_KEY_10390 = new ProfileFieldSetter(6),
            SET_KEY_10400 = new ProfileFieldSetter(7),
            SET_KEY_10410 = new ProfileFieldSetter(8),
            SET_TEXT_VALUE = new ProfileFieldSetter(9),
            SET_KEY_10420 = new ProfileFieldSetter(10),
            SET_KEY_10210 = new ProfileFieldSetter(11),
            SET_KEY_10240 = new ProfileFieldSetter(12)
    ;
    /**
     * Selects the switch branch in apply; only 0 to 12 have branches.
     */
    public final int kind;

    /**
     * Public, so any int is accepted here; a value without a branch fails only when apply runs.
     */
    public ProfileFieldSetter(int i) {
        this.kind = i;
    }

    @Override
    public final void apply(Object obj, T t) {
        // The cast ignores T and runs before the type check: a non-String value throws
        // ClassCastException even when the target is not a BaseConnection, while null passes.
        String s = (String) t;
        switch (kind) {
            case 0: {
                // A BaseConnection is used through its OptionMap type; any other object, or null,
                // becomes null and the call does nothing.
                OptionMap optionMap = (BaseConnection) (!(obj instanceof BaseConnection) ? null : obj);
                if (optionMap != null) {
                    // Null removes the key instead of storing null, so a cleared field leaves no
                    // entry: on SET_KEY_10250, apply(conn, null) calls remove(10250), while
                    // apply(conn, "x") calls putString(10250, "x").
                    if (s == null) {
                        optionMap.remove(10250);
                        return;
                    } else {
                        optionMap.putString(10250, s);
                        return;
                    }
                } else {
                    return;
                }
            }
            case 1: {
                OptionMap optionMap = (BaseConnection) (!(obj instanceof BaseConnection) ? null : obj);
                if (optionMap != null) {
                    if (s == null) {
                        optionMap.remove(10270);
                        return;
                    } else {
                        optionMap.putString(10270, s);
                        return;
                    }
                } else {
                    return;
                }
            }
            case 2: {
                OptionMap optionMap = (BaseConnection) (!(obj instanceof BaseConnection) ? null : obj);
                if (optionMap != null) {
                    if (s == null) {
                        optionMap.remove(10280);
                        return;
                    } else {
                        optionMap.putString(10280, s);
                        return;
                    }
                } else {
                    return;
                }
            }
            case 3: {
                OptionMap optionMap = (BaseConnection) (!(obj instanceof BaseConnection) ? null : obj);
                if (optionMap != null) {
                    if (s == null) {
                        optionMap.remove(10310);
                        return;
                    } else {
                        optionMap.putString(10310, s);
                        return;
                    }
                } else {
                    return;
                }
            }
            case 4: {
                OptionMap optionMap = (BaseConnection) (!(obj instanceof BaseConnection) ? null : obj);
                if (optionMap != null) {
                    if (s == null) {
                        optionMap.remove(10320);
                        return;
                    } else {
                        optionMap.putString(10320, s);
                        return;
                    }
                } else {
                    return;
                }
            }
            // Kind 5 writes 10180, the lowest key, though its constant sits sixth in the list.
            case 5: {
                OptionMap optionMap = (BaseConnection) (!(obj instanceof BaseConnection) ? null : obj);
                if (optionMap != null) {
                    if (s == null) {
                        optionMap.remove(10180);
                        return;
                    } else {
                        optionMap.putString(10180, s);
                        return;
                    }
                } else {
                    return;
                }
            }
            case 6: {
                OptionMap optionMap = (BaseConnection) (!(obj instanceof BaseConnection) ? null : obj);
                if (optionMap != null) {
                    if (s == null) {
                        optionMap.remove(10390);
                        return;
                    } else {
                        optionMap.putString(10390, s);
                        return;
                    }
                } else {
                    return;
                }
            }
            case 7: {
                OptionMap optionMap = (BaseConnection) (!(obj instanceof BaseConnection) ? null : obj);
                if (optionMap != null) {
                    if (s == null) {
                        optionMap.remove(10400);
                        return;
                    } else {
                        optionMap.putString(10400, s);
                        return;
                    }
                } else {
                    return;
                }
            }
            case 8: {
                OptionMap optionMap = (BaseConnection) (!(obj instanceof BaseConnection) ? null : obj);
                if (optionMap != null) {
                    if (s == null) {
                        optionMap.remove(10410);
                        return;
                    } else {
                        optionMap.putString(10410, s);
                        return;
                    }
                } else {
                    return;
                }
            }
            // The only kind that touches no option key directly; a null value is handed to
            // setTextValue unchanged, not turned into a remove.
            case 9: {
                // Uses the same BaseConnection check as the other kinds, but calls the setter on
                // the connection itself.
                BaseConnection connection = (BaseConnection) (!(obj instanceof BaseConnection) ? null : obj);
                if (connection != null) {
                    connection.setTextValue(s);
                    return;
                }
                return;
            }
            case 10: {
                OptionMap optionMap = (BaseConnection) (!(obj instanceof BaseConnection) ? null : obj);
                if (optionMap != null) {
                    if (s == null) {
                        optionMap.remove(10420);
                        return;
                    } else {
                        optionMap.putString(10420, s);
                        return;
                    }
                } else {
                    return;
                }
            }
            case 11: {
                OptionMap optionMap = (BaseConnection) (!(obj instanceof BaseConnection) ? null : obj);
                if (optionMap != null) {
                    if (s == null) {
                        optionMap.remove(10210);
                        return;
                    } else {
                        optionMap.putString(10210, s);
                        return;
                    }
                } else {
                    return;
                }
            }
            case 12: {
                // SET_KEY_10240 has kind 12, so apply(conn, "a") lands here and calls
                // putString(10240, "a").
                OptionMap optionMap = (BaseConnection) (!(obj instanceof BaseConnection) ? null : obj);
                if (optionMap != null) {
                    if (s == null) {
                        optionMap.remove(10240);
                        return;
                    } else {
                        optionMap.putString(10240, s);
                        return;
                    }
                } else {
                    return;
                }
            }
            // Reached only for a kind with no branch, and thrown as a NullPointerException.
            default:
                throw null;
        }
    }
}
