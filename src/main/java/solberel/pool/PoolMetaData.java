package solberel.pool;

import solberel.xml.XMLMetaData;

/**
 * Settings of an object pool: its name, the objects it creates at start and its maximum size,
 * which a soft maximum lets the pool pass.
 */
public class PoolMetaData extends XMLMetaData {

    private String name;
    private int minimumSize = 0;
    private int maximumSize = Integer.MAX_VALUE;
    private boolean maximumSoft = false;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getMinimumSize() {
        return minimumSize;
    }

    public void setMinimumSize(int minimumSize) {
        this.minimumSize = minimumSize;
    }

    public int getMaximumSize() {
        return maximumSize;
    }

    public void setMaximumSize(int maximumSize) {
        this.maximumSize = maximumSize;
    }

    public boolean isMaximumSoft() {
        return maximumSoft;
    }

    public void setMaximumSoft(boolean maximumSoft) {
        this.maximumSoft = maximumSoft;
    }
}
