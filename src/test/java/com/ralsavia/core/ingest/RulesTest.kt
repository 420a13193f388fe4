/*
 * Runs the RuleEngine over four channels with an ordered list of rules that covers renaming,
 * cross-listing, group renames, hiding and ordering. It also round-trips every rule and selector
 * through RuleCodec, and checks that RulesImport keeps only what it can decode. The engine test
 * traces how each rule's output feeds the next, which hidden channels get which reason, and which
 * change is recorded first.
 */
package com.ralsavia.core.ingest

import com.ralsavia.core.model.Channel
import com.ralsavia.core.model.ChannelId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RulesTest {
    /**
     * Builds a channel whose id has the "s:" prefix, with no logo and the given groups.
     */
    private fun ch(id: String, name: String, vararg groups: String) = Channel(ChannelId("s:$id"), name, null, groups.toList())

    private val channels = listOf(
        ch("a", "UK | BBC One FHD", "UK"),
        ch("b", "XXX Night", "Adult"),
        ch("c", "Sky News [HD]", "News"),
        ch("d", "Shop", "Misc"),
    )

    /**
     * Order matters: names are cleaned before the renames and matches, and hiding happens before
     * the final ordering of what stays visible.
     */
    private val rules = listOf(
        Rule.CleanNames(),
        Rule.Rename(Selector.Id(ChannelId("s:d")), "Shopping"),
        Rule.CrossList(Selector.NameMatches("news"), "Favourites"),
        Rule.RenameGroup("uk", "United Kingdom"),
        Rule.ContentFilter(listOf("adult")),
        Rule.Hide(Selector.InGroup("misc"), "Noise"),
        Rule.ChannelOrder(listOf(ChannelId("s:c"), ChannelId("s:a"))),
        Rule.GroupOrder(listOf("Favourites")),
    )

    @Test fun engineAppliesRulesInOrder() {
        val r = RuleEngine.apply(channels, rules)
        // The hidden channels drop out, and ChannelOrder puts "s:c" ahead of "s:a"; cleaning
        // stripped the prefix, "[HD]" and "FHD".
        assertEquals(listOf("Sky News", "BBC One"), r.visible.map { it.name })
        // CrossList adds "Favourites" to the existing group instead of replacing it.
        assertEquals(listOf("News", "Favourites"), r.visible[0].groups)
        // RenameGroup matched "UK" through the lower-case "uk", so group names compare without
        // regard to case.
        assertEquals(listOf("United Kingdom"), r.visible[1].groups)
        // The content filter writes its own reason from the keyword, while Hide uses the reason it
        // was given.
        assertEquals(mapOf(ChannelId("s:b") to "Content filter: adult", ChannelId("s:d") to "Noise"), r.hidden)
        // Each change records the channel, the rule, and the name before and after.
        assertEquals(RuleChange(ChannelId("s:a"), rules[0], "UK | BBC One FHD", "BBC One"), r.changes.first())
        // A name that would clean away to nothing is kept.
        assertEquals("UK | HD", RuleEngine.cleanName("UK | HD"))
    }

    @Test fun codecRoundTripsEveryRuleAndSelector() {
        val all = rules + listOf(
            Rule.MoveToGroup(Selector.AnyOf(setOf(ChannelId("s:a"), ChannelId("s:b"))), "G"),
            Rule.Hide(Selector.GroupMatches("^x")),
            Rule.CleanNames(false, false, listOf("VIP:"), listOf("(backup)")),
        )
        for (rule in all) assertEquals(rule, RuleCodec.decode(RuleCodec.encode(rule)))
        // A rename with no selector, an unknown type and text that is not JSON all decode to null
        // rather than throwing.
        assertNull(RuleCodec.decode("""{"v":1,"type":"rename","name":"x"}"""))
        assertNull(RuleCodec.decode("""{"v":1,"type":"teleport"}"""))
        assertNull(RuleCodec.decode("not json"))
    }

    @Test fun importReadsAnExportAndSkipsWhatItCannotDecode() {
        val doc = """{"format":"ralsavia-rules","version":1,"rules":[
            ${RuleCodec.encode(rules[1])}, {"type":"unknown"}, 7, ${RuleCodec.encode(rules[5])}]}"""
        assertEquals(listOf(rules[1], rules[5]), RulesImport.parse(doc))
        // Any other version or format tag, or broken JSON, makes the whole import empty.
        assertEquals(emptyList<Rule>(), RulesImport.parse(doc.replace("\"version\":1", "\"version\":2")))
        assertEquals(emptyList<Rule>(), RulesImport.parse("""{"format":"other","version":1,"rules":[]}"""))
        assertEquals(emptyList<Rule>(), RulesImport.parse("{broken"))
    }
}
