/*
 * Mutable container that pairs a Configer with a CostStatister so they travel as one object; both
 * fields start null until their setters run.
 */
package com.qihoo.speechrecognition;

/**
 * 只是很简单的Holder类
 */
final class ConfigHolder {

    private Configer configer = null;
    private CostStatister costStatister = null;

    public Configer getConfiger() {
        return configer;
    }

    public void setConfiger(Configer configer) {
        this.configer = configer;
    }

    public CostStatister getCostStatister() {
        return costStatister;
    }

    public void setCostStatister(CostStatister costStatister) {
        this.costStatister = costStatister;
    }
}
