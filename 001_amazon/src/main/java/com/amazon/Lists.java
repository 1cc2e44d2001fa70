/*
 * Generic list helpers: filter keeps the elements a Pred accepts, filterNulls reuses filter with a
 * non-null test, map applies an F to each element, and flatten concatenates sublists. Each builds
 * a new ArrayList in the input's iteration order.
 */
package com.amazon;

import java.util.ArrayList;
import java.util.List;

public class Lists {

    public interface F<T, U> {
        U apply(T t);
    }

    public interface Pred<T> {
        boolean test(T t);
    }
    
    public interface Callback<T> {
        void call(T t);
    }

    public static <T> List<T> filter(List<T> list, Pred<T> p) {
        List<T> out = new ArrayList<T>(list.size());

        for(T t : list) {
            if(p.test(t)) {
                out.add(t);
            }
        }

        return out;
    }

    public static <T> List<T> filterNulls(List<T> list) {
        return filter(list, new Pred<T>() {
            @Override
            public boolean test(T t) {
                return t != null;
            }
        });
    }

    public static <T> List<T> flatten(List<List<T>> list) {
        // Capacity is the number of sublists, not the total element count; the list grows as
        // addAll needs.
        List<T> out = new ArrayList<T>(list.size());
        for(List<T> sublist : list) {
            out.addAll(sublist);
        }

        return out;
    }

    public static <T, U> List<U> map(List<T> list, F<T, U> f) {
        List<U> out = new ArrayList<U>(list.size());
        for(T t : list) {
            out.add(f.apply(t));
        }

        return out;
    }
}
