// Stand-in for JEI: a kind of ingredient (item stacks, fluid stacks), identified by its class.
package mezz.jei.api.ingredients;

public interface IIngredientType<T> {
    Class<? extends T> getIngredientClass();
}
