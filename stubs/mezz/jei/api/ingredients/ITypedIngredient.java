// Stand-in for JEI: an ingredient together with its type.
package mezz.jei.api.ingredients;

import org.jetbrains.annotations.Nullable;

public interface ITypedIngredient<T> {
    IIngredientType<T> getType();

    T getIngredient();

    /** The ingredient if it is of the given type, else null. */
    @Nullable
    @SuppressWarnings("unchecked")
    default <V> V getCastIngredient(IIngredientType<V> ingredientType) {
        return getType() == ingredientType ? (V) getIngredient() : null;
    }
}
