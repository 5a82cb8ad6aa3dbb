// Stand-in for AE2: converts between requested and drawn AE power.
package appeng.api.config;

public enum PowerMultiplier {
    CONFIG;

    public double multiply(double in) {
        return in;
    }

    public double divide(double in) {
        return in;
    }
}
