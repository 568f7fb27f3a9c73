// Stand-in for Tensura (extra data of an effect instance): written from galroro's call sites.
package io.github.manasmods.tensura.effect.template;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import java.util.UUID;

/** Who applied an effect, with which skill and mode (the host's MobEffectInstance implements it). */
public interface TensuraMobEffectInstance {
    /** The UUID of the entity that applied the effect, or null. */
    UUID tensura$getSource();
    void tensura$setSource(UUID source);

    /** The skill that applied the effect, or null. */
    ManasSkill tensura$getSourceAbility();
    int tensura$getSourceAbilityMode();
    void tensura$setSourceAbility(ManasSkill skill, int mode);
}
